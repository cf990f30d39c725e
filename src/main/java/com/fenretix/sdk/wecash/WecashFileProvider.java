/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.fenretix.sdk.wecash;

import androidx.core.content.FileProvider;

public class WecashFileProvider extends FileProvider {

}
