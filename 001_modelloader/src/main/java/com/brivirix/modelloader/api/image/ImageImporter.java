package com.brivirix.modelloader.api.image;

import net.minecraft.resources.ResourceLocation;

/**
 图像解码器入口：把编码后的字节解码为 {@link HdrImage}.
 */
public interface ImageImporter
{
    /** 支持的扩展名. */
    String [] extensions ();

    /** 解码并转为线性 float RGB；失败时抛异常. */
    HdrImage load (ResourceLocation source, byte [] data) throws Exception;
}
