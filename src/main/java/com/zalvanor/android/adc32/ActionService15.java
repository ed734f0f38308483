package com.zalvanor.android.adc32;

/**
 * 联网服务15
 */
public class ActionService15 extends ActionService {

	
}
