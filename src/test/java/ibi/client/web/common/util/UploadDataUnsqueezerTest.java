package ibi.client.web.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class UploadDataUnsqueezerTest {

    @Test
    void rowsComeBackAndOtherObjectsAreRefused() throws Exception {
        IBI_DatasourceMFDFieldMetadata field = new IBI_DatasourceMFDFieldMetadata();
        field.setFieldName("AMOUNT");
        List<Object[]> rows = new ArrayList<>();
        rows.add(new IBI_DatasourceMFDFieldMetadata[] { field });
        rows.add(new Object[] { "1.5" });
        List<?> back = (List<?>) IBI_DataUnsqueezer.getUnsqueezedObjectData(IBI_DataUnsqueezer.getSqueezedObjectData(rows));
        assertEquals("AMOUNT", ((IBI_DatasourceMFDFieldMetadata[]) back.get(0))[0].getFieldName());
        assertArrayEquals(new Object[] { "1.5" }, (Object[]) back.get(1));

        String map = IBI_DataUnsqueezer.getSqueezedObjectData(new HashMap<String, String>());
        assertThrows(Exception.class, () -> IBI_DataUnsqueezer.getUnsqueezedObjectData(map));
        assertThrows(Exception.class, () -> IBI_DataUnsqueezer.getUnsqueezedObjectData("not squeezed"));
        assertThrows(Exception.class, () -> IBI_DataUnsqueezer.getUnsqueezedObjectData(null));
    }
}
