package com.elrador.api.interfaces;

/**
 * Anything that names one file on one server: the server's file id plus the id of the server
 * that holds it.
 */
public interface ZumoIdentifiable {

    long getFileId();

    String getServerId();

}
