/*
 * String-keyed map sent whole by Java serialization; getValue gives null for absent keys and
 * null-valued keys alike.
 */
package com.draratro.telepathy.system.android.ipc;

import java.io.Serializable;
import java.util.HashMap;

public class IpcPayload extends HashMap<String,Object> implements Serializable {

	Object getValue(String key) {
		boolean hasKey = super.containsKey(key);
		if (hasKey) {
			return super.get(key);
		} else {
			return null;
		}
	}
}
