package com.talbemex.Verifier.data.db.legacy;

import com.talbemex.Verifier.data.db.entity.CodeEntity;
import com.talbemex.Verifier.data.db.legacy.code1d.Code1D;
import com.talbemex.Verifier.data.db.legacy.codedwm.CodeDWM;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;

/**
 * Factory for creating {@link Code} objects
 */
public class CodeFactory {

    public static Code createCode(CodeEntity codeEntity) {
        return createCode(codeEntity.getId(), codeEntity.getCpmPath(), codeEntity.getImgPath(),
                codeEntity.getScale(), codeEntity.getRotation());
    }

    /**
     * Scale and rotation default to 0 when the dictionary or the key is absent. A present value is
     * cast to double, so it must be a Double. A Talbemex watermark becomes CodeDWM and anything
     * else Code1D, with an empty image path.
     */
    public static Code createCode(Payload payload, DataDictionary dataDictionary) {
        double rotation = 0;
        double scale = 0;
        if (dataDictionary != null) {
            scale = (dataDictionary.getValue("ImageTalbemex_Scale") != null) ? (double) dataDictionary.getValue("ImageTalbemex_Scale") : 0;
            rotation = (dataDictionary.getValue("ImageTalbemex_Rotation") != null) ? (double) dataDictionary.getValue("ImageTalbemex_Rotation") : 0;
        }

        if (payload.getSymbology().equals(BaseReader.ImageSymbology.Image_Talbemex)) {
            return CodeDWM.createCodeDWM(payload, "", scale, rotation);
        } else {
            return Code1D.createCode1D(payload, "", scale, rotation);
        }
    }

    /**
     * Rebuilds the payload from the stored CPM path, and its symbology picks the subclass.
     */
    public static Code createCode(int id, String cpmPath, String imagePath, double dwmScale, double dwmRotation) {
        Payload payload = new Payload(cpmPath);
        if (payload.getSymbology().equals(BaseReader.ImageSymbology.Image_Talbemex)) {
            return CodeDWM.createCodeDWM(id, payload, imagePath, dwmScale, dwmRotation);
        } else {
            return Code1D.createCode1D(id, payload, imagePath, dwmScale, dwmRotation);
        }
    }

    /**
     * Uses id 0, an empty image path, and zero scale and rotation.
     */
    public static Code createCode(String cpmPath) {
        return createCode(0, cpmPath, "", 0f, 0f);
    }
}
