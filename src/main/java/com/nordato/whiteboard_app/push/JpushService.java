/*
 * Adds no members; all behaviour comes from JCommonService.
 */
package com.nordato.whiteboard_app.push;

import cn.jpush.android.service.JCommonService;

public final class JpushService extends JCommonService {}
