package com.garbevan.ui.controller;

import com.garbevan.ui.NativeRequest;

/**
 * Parent of the controllers behind garbevan://&lt;controller&gt;/&lt;action&gt; requests. Each
 * public method without arguments is an action; request is the request being served.
 */
public abstract class NativeController {

	public NativeRequest request;

}
