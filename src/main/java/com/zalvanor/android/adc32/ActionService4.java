package com.zalvanor.android.adc32;

/**
 * 联网服务4
 */
public class ActionService4 extends ActionService {

	
}
