/*
 * Reads the device SDK level once, when the class loads, for version checks elsewhere.
 */
package com.nordetra.ctwifistatistic;

final class ApiLevel {
	static final int sdkVersion = DeviceInfo.getSdkInt();
}
