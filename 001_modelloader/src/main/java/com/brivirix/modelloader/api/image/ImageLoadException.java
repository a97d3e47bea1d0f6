package com.brivirix.modelloader.api.image;

/**
 图像无法解码（缺失、损坏或格式不支持）. Unchecked, so {@link ImageImporter#load} callers need
 not declare it.
 */
public final class ImageLoadException extends RuntimeException
{
    public ImageLoadException (String message)
    {
        super(message);
    }

    public ImageLoadException (String message, Throwable cause)
    {
        super(message, cause);
    }
}
