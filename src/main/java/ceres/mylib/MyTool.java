package ceres.mylib;

import android.content.Context;

import java.util.Random;

public class MyTool {
	/** This install's user id: made at the first call, then kept. */
	public static long getUserid(Context context) {
		int id = DataUtil.loadInt("userid", context);
		if (id == 0) {
			id = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
			DataUtil.saveData("userid", id, context);
		}
		return id;
	}
}
