package jp.ixdaro.Slash_of_the_Dragoon;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook 関連の定数
 */
public class PFDefine {
	// Publish permissions that postWall checks the session for and asks for.
	public static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
}
