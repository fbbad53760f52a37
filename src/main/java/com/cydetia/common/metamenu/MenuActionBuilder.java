package com.cydetia.common.metamenu;

import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibss.IBSSOperation;
import com.cydetia.ibss.IBSSPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the actions of the context menu of a repository object from what its policy grants,
 * the policy of its folder and the user's tool policy.
 */
public class MenuActionBuilder {

    /**
     * @param object the object
     * @param parentPolicy the policy of its folder; used when the object has none
     * @param toolPolicy the user's tool policy (scheduling), may be null
     * @param isWatched whether the object is a ReportCaster library the user watches
     * @param canManagePrivate whether the user may manage others' private content
     * @param isManagerMode whether the user works in that mode now
     * @return the action names, comma-separated
     */
    public String buildActionsAsCommaString(IBFSObject object, IBSSPolicy parentPolicy, IBSSPolicy toolPolicy,
            boolean isWatched, boolean canManagePrivate, boolean isManagerMode) {
        // The object's own policy wins and the folder's is only a fallback; with neither, no
        // action at all is offered.
        IBSSPolicy policy = object.getPolicy() != null ? object.getPolicy() : parentPolicy;
        List<String> actions = new ArrayList<>();
        if (policy == null) {
            return "";
        }
        if (object.isContainer()) {
            if (policy.isGranted(IBSSOperation.opList)) {
                actions.add("open");
            }
            if (policy.isGranted(IBSSOperation.opCreate)) {
                actions.add("new");
                actions.add("paste");
            }
        } else {
            if (policy.isGranted(IBSSOperation.opRun)) {
                actions.add("run");
            }
            if (policy.isGranted(IBSSOperation.opWrite)) {
                actions.add("edit");
            }
            if (policy.isGranted(IBSSOperation.opRead)) {
                actions.add("copy");
            }
            // Scheduling needs the grant on the object and on the user's tool policy; a null tool
            // policy means no schedule action.
            if (policy.isGranted(IBSSOperation.opSchedule) && toolPolicy != null
                    && toolPolicy.isGranted(IBSSOperation.opSchedule)) {
                actions.add("schedule");
            }
        }
        if (object.getObjectType() == IBFSObjectTypes.CasterLibrary) {
            // The flag picks exactly one of the pair, so a watched library never offers watch.
            actions.add(isWatched ? "unwatch" : "watch");
        }
        if (policy.isGranted(IBSSOperation.opDelete)) {
            actions.add("cut");
            actions.add("delete");
        }
        if (policy.isGranted(IBSSOperation.opShare) || policy.isGranted(IBSSOperation.opShareWith)) {
            actions.add("share");
        }
        // All three must hold: the user's right, manager mode being on now, and the grant on the
        // object.
        if (canManagePrivate && isManagerMode && policy.isGranted(IBSSOperation.opManagePrivate)) {
            actions.add("managePrivate");
        }
        if (policy.isGranted(IBSSOperation.opRead)) {
            actions.add("properties");
        }
        // Actions come in the order of the checks above; a policy granting nothing gives an empty
        // string, not null.
        return String.join(",", actions);
    }
}
