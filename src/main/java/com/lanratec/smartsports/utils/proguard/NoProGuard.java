package com.lanratec.smartsports.utils.proguard;

/**
 * @describle 标志接口，防止混淆
 */


public interface NoProGuard {
}
