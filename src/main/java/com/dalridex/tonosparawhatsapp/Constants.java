package com.dalridex.tonosparawhatsapp;

/**
 * Not final, so any code can reassign this shared value at runtime.
 */
public class Constants {
    public static String STREAM_PROVIDER_AUTHORITY = "com.wkapp.tonosnotificaciones.streamprovider" ;
    /** Base URL of the tone web service, ending in "/". */
    public static String WEBSERVICE_URL = "http://localhost:8080/";
}
