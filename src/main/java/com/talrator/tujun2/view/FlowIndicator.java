/*
 * Indicator fed by a ViewFlow: scroll offsets, switch events and the attached flow.
 */
package com.talrator.tujun2.view;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	public void onScrolled(int h, int v, int oldh, int oldv);
	
	public void setViewFlow(ViewFlow view);
	
}
