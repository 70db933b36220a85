/*
 * Declares an empty annotation that is package-private and kept only in source.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@interface FragmentTypeDef {
}
