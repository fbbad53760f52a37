/*
 * Checks MenuActionBuilder.buildActionsAsCommaString. The context-menu actions of an IBFS object
 * come from its own policy, or from its folder's policy when it has none, and the extra policy and
 * flags add more. The actions are listed in a fixed order.
 */
package com.cydetia.common.metamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibss.IBSSPolicy;

import org.junit.jupiter.api.Test;

/**
 * The context menu actions of an object follow what the policies grant.
 */
class OsloMenuActionBuilderTest {

    private final MenuActionBuilder builder = new MenuActionBuilder();

    @Test
    void actionsFollowTheObjectsPolicyElseItsFolders() {
        // The item has no policy of its own yet, so the folder's policy decides.
        IBFSObject item = new IBFSObject("IBFS:/WFC/Repository/a.fex", false);
        IBSSPolicy folder = new IBSSPolicy("opList,opRead,opRun,opCreate");
        // opList, opRead, opRun and opCreate on the folder give run, copy and properties.
        assertEquals("run,copy,properties", builder.buildActionsAsCommaString(item, folder, null, false, false, false));
        item.setPolicy(new IBSSPolicy("opList,opRun,opDelete,opSchedule,opManagePrivate,unknownOp"));
        // The item's own policy replaces the folder's. opRun gives run and opDelete gives cut and
        // delete; with the flags off, opSchedule and opManagePrivate add nothing, and unknownOp is
        // ignored.
        assertEquals("run,cut,delete", builder.buildActionsAsCommaString(item, folder, null, false, false, false));
        // With the third argument and the last two flags set, schedule and managePrivate join the
        // list in their fixed places.
        assertEquals("run,schedule,cut,delete,managePrivate", builder.buildActionsAsCommaString(item, folder,
                new IBSSPolicy("opSchedule"), false, true, true));
        // A folder with no policy at all gets no actions.
        assertEquals("", builder.buildActionsAsCommaString(new IBFSObject("IBFS:/x", true), null, null, false, false, false));
    }

    @Test
    void aFolderOpensAndALibraryIsWatched() {
        IBFSObject lib = new IBFSObject("IBFS:/WFC/Repository/lib", true);
        lib.setObjectType(IBFSObjectTypes.CasterLibrary);
        lib.setPolicy(new IBSSPolicy("opList,opCreate,opShareWith"));
        // The fourth argument chooses unwatch over watch for the library.
        assertEquals("open,new,paste,unwatch,share", builder.buildActionsAsCommaString(lib, null, null, true, false, false));
        assertEquals("open,new,paste,watch,share", builder.buildActionsAsCommaString(lib, null, null, false, false, false));
        // Building the actions leaves the policy's text and op order unchanged.
        assertEquals("opList,opCreate,opShareWith", lib.getPolicy().toString());
    }
}
