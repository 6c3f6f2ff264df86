/*
 * Contract for an activity that can upload files, checked before calling uploadFile.
 */
package com.elrador.droid.interfaces;

import java.io.File;

public interface UploadCapable {
    public boolean isUploadAllowed();

    public void uploadFile(File file, boolean showUI);
}
