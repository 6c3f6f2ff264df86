package com.elrador.constants;

/**
 * Which notification a transfer queue shows. Clients name the type by its constant name (e.g.
 * "PROGRESSBAR") when they set up a queue, so the names are part of the service API.
 */
public enum TransferNotificationType {
    DEFAULT,
    PROGRESSBAR,
    MUSIC,
    PHOTOGALLERY,
    FILEMANAGER
}
