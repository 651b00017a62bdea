/*
 * Wraps file-storage failures; as an `IOException`, it is caught by existing IO handlers.
 */
package com.elvonia.we.upyunapi;

import java.io.IOException;

/**
 * 文件存储访问失败
 */
public class UpYunException extends IOException {

	public UpYunException(String message) {
		super(message);
	}
}
