/*
 * Lets a model object turn itself into an NSDictionary property list.
 */
package com.velvivo.db;

import com.dd.plist.NSDictionary;

public interface PListSerializable {

	NSDictionary toPlist();
}
