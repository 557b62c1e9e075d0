// Stand-in for the JPush SDK (cn.jpush.android.api): callback for tag/alias setting.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** code 0 means the tags were accepted. */
	void gotResult(int code, String alias, Set<String> tags);
}
