/*
 * Callback taking a source BaseFragment, a status code and a result map.
 */
package com.torravo.framework.ui.fragment;

import java.util.Map;

public interface FragmentCallbackListener {
	public void onCallback(BaseFragment sourceFragment, int status, Map<String, Object> returnValue);
}
