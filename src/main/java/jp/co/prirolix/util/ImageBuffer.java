package jp.co.prirolix.util;

/**
 * 画像変換バッファ
 * 
 */
public class ImageBuffer{
}
