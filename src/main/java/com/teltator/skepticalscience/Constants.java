/*
 * Builds all site URLs from one base: the images, pics and graphics paths each end in a slash, so
 * file names append directly.
 */
package com.teltator.skepticalscience;

/**
 * Site constants for easy access.
 */
public interface Constants {
    String BASE_URL = "http://www.skepticalscience.com";
    String BASE_IMAGE_URL = BASE_URL + "/images/";
    String BASE_PICS_URL = BASE_URL + "/pics/";
    String BASE_GRAPHICS_URL = BASE_URL + "/graphics/";

    String EXTERNAL_IMAGE_PATH = "/Android/data/com.teltator.skepticalscience/cache/";
}
