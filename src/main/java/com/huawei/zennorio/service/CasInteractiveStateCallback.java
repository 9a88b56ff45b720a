/*
 * Single-method callback receiving a command id and its text content.
 */
package com.huawei.zennorio.service;

public interface CasInteractiveStateCallback {
    void onCmdReceive(int cmdID, String content);
}
