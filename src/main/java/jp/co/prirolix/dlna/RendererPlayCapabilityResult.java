package jp.co.prirolix.dlna;

/**
 * Management class of a renderer's play capability result.
 * 
 */
public class RendererPlayCapabilityResult {

    /**
     * This holds the value as computed by the caller. It is only a record and does no evaluation
     * of its own.
     */
    private PlayCapability mPlayCapability;
    private int mIndex;
    private int m_sinkIndex;
    private boolean m_timeSeek;
    private boolean m_byteSeek;
    private boolean m_stalling;

    /**
     * Constructor.
     * 
     * @param ret PlayCapability
     * @param canTimeSeek true if time seek, otherwise, false.
     * @param suppretNpr true if byte seek, otherwise, false.
     * @param stalling true if stalling, otherwise, false.
     * @param contentIndex Index of Content.
     * @param sinkIndex Index of available sink.
     */
    public RendererPlayCapabilityResult(PlayCapability ret, boolean canTimeSeek,
            boolean suppretNpr, boolean stalling, int contentIndex, int sinkIndex) {
        this.mPlayCapability = ret;
        this.mIndex = contentIndex;
        this.m_sinkIndex = sinkIndex;
        this.m_timeSeek = canTimeSeek;
        this.m_byteSeek = suppretNpr;
        this.m_stalling = stalling;
    }

    /**
     * Get ByteDomainSeek support info.
     * 
     * @return true if support, otherwise, false.
     */
    public boolean canByteSeek() {
        return this.m_byteSeek;
    }

    /**
     * Get Pause support info.
     * 
     * @return true if support, otherwise, false.
     */
    public boolean canPause() {
        // Pause counts as supported when any of time seek, byte seek or stalling is available.
        // When all three are false, pause is reported as not supported.
        if (m_timeSeek || m_byteSeek || m_stalling) {
            return true;
        }
        return false;
    }

    /**
     * Get TimeSeekDomainSeek support info.
     * 
     * @return true if support, otherwise, false.
     */
    public boolean canTimeSeek() {
        return this.m_timeSeek;
    }

    /**
     * Get content index.
     * 
     * @return content index.
     */
    public int getContentIndex() {
        return this.mIndex;
    }

    /**
     * Get PlayCapability .
     * 
     * @return the entity handled in {@link PlayCapability}.
     */
    public PlayCapability getPlayCapability() {
        return this.mPlayCapability;
    }

    /**
     * Get sink index.
     * 
     * @return sink index.
     */
    public int getSinkIndex() {
        return this.m_sinkIndex;
    }

}
