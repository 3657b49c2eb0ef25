package com.torravo.framework.ui.widget.viewflow;

/**
 * FlowIndicator通告User由ViewFlow提供
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
    /**
     * 设置ViewFlow 
     * 
     * @param view
     */
    public void setViewFlow(ViewFlow view);
    
    /**
     * 发送信号回调
     * @param h 水平方向 
     * @param v 垂直方向
     * @param oldh 旧水平方向
     * @param oldv 旧垂直方向
     */
    public void onScrolled(int h, int v, int oldh, int oldv);

}
