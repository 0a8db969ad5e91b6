/*
 * Stand-in for the platform's picture field metadata: a field that shows an image.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.FieldProp;

public class PictureField extends Field<FieldProp> {

    public void setCanUpload(boolean canUpload) {
        setProperty("canUpload", canUpload);
    }

    public void setAllowCropper(boolean allowCropper) {
        setProperty("allowCropper", allowCropper);
    }

    public void setEditPreview(boolean editPreview) {
        setProperty("editPreview", editPreview);
    }

    public void setLockPreview(boolean lockPreview) {
        setProperty("lockPreview", lockPreview);
    }

    /** The image shown while the field holds none. */
    public void setDefaultImgKey(String defaultImgKey) {
        setProperty("defaultImgKey", defaultImgKey);
    }
}
