package com.elrador.api.interfaces;

/**
 * A photo. The cache flags can be written back, because the local record decides them.
 */
public interface ZumoPhotoBase extends ZumoFileBase {

    void setFileCached(boolean fileCached);

    void setUserDownload(boolean userDownload);

}
