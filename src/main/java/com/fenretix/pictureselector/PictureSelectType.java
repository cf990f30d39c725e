package com.fenretix.pictureselector;

/**
 * Where the picture comes from.
 */
public enum PictureSelectType {
    /** The user chooses between the camera and the album. */
    DEFAULT,
    /** A photo taken with the camera. */
    CAMERA,
    /** An image picked from the album. */
    PHOTO
}
