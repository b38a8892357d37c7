/*
 * Holds one catalogue tone as read from the web service or the database. Every field but
 * resourceId is fixed at construction.
 */
package com.dalridex.tonosparawhatsapp.Model;

/**
 * A tone of the catalogue. resourceId is the local path of the downloaded file, empty until the
 * tone is fetched.
 */
public class Tono {
    private int id;
    private String nombre;
    private String fechaModificacion;
    private String urlTono;
    /**
     * SyncUtil builds tones with an empty string here; setResourceId is the only way to change
     * this value after construction.
     */
    private String resourceId;
    /**
     * Matched against the categoria_id column when one category is listed.
     */
    private int categoriaId;

    public Tono(int id, String nombre, String fechaModificacion, String urlTono, String resourceId, int categoriaId) {
        this.id = id;
        this.nombre = nombre;
        this.fechaModificacion = fechaModificacion;
        this.urlTono = urlTono;
        this.resourceId = resourceId;
        this.categoriaId = categoriaId;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getFechaModificacion() {
        return fechaModificacion;
    }

    public String getUrlTono() {
        return urlTono;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getCategoriaId() {
        return categoriaId;
    }
}
