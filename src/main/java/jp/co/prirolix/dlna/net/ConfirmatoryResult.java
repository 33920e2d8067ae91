/*
 * Holds a content size and content type and is the result type of ConfirmContent.native_confirm.
 * The no-argument form gives size -1 and a null type, which the code marks as NG.
 */
package jp.co.prirolix.dlna.net;

/**
 * コンテンツの動作確認結果を格納するクラスです。<br/>
 * <br/>
 * 
 * 
 */
public class ConfirmatoryResult
{
    private long contentSize;
    
    private String contentType;
    
    public ConfirmatoryResult()
    {
        contentSize = -1; // NG
        contentType = null;
    }
    
    public ConfirmatoryResult(long contentSize, String contentType)
    {
        this.contentSize = contentSize;
        this.contentType = contentType;
    }
    
    public long getContentSize()
    {
        return contentSize;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
}
