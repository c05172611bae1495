package com.telvinex.OSMPSubTitle.DataObject;

/**
 * A picture that the engine deposited, kept until a subtitle names its id.
 */
public class ImageStore {
    public int id;
    public int width;
    public int height;
    public int size;
    public int type;
    public byte[] data;

    public ImageStore(int id, int width, int height, int size, int type, byte[] data) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.size = size;
        this.type = type;
        this.data = data;
    }
}
