package com.zalvanor.android.adc32;

/**
 * 联网服务9
 */
public class ActionService9 extends ActionService {

	
}
