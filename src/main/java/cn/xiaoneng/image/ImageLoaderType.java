/*
 * Names the kinds of image loading, with no fields or behaviour.
 */
package cn.xiaoneng.image;

/**
 * 加载图片类型
 */
public enum ImageLoaderType {
	Photo, Normal, Local;
}
