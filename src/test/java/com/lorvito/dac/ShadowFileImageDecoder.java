package com.lorvito.dac;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Fills a gap of the Android host, not of the SDK: on SDK 35, ImageDecoder opens a file through
 * nCreate(FileDescriptor, long, boolean, Source), which Robolectric's default (legacy) graphics
 * shadow leaves out, so ImageView.setImageURI on a file fails. This reads the file as a stream,
 * which that shadow decodes. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(final FileDescriptor fd, final long length, final boolean preferAnimation,
            final ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
