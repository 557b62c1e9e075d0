/*
 * Shows how a generic callback can hand Gson the full type of its parameter: the anonymous
 * subclass in main fixes Bean as Pkg<TestData>, and start reads that type argument back from the
 * generic superclass. Gson then parses a fixed JSON string into it, and onSuccess prints the
 * fields.
 */
package com.talrator.tujun2.activity;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TestGson {

	static class Pkg<T> {
		public String msg;
		public int code;
		public T data;
	}

	static class TestData {
		public int age;
		public String phone;
	}

	abstract static class responseHandler<Bean> {
		public void start() {
			String json = "{\"msg\":\"aa\",\"code\":0,\"data\":{\"age\":900,\"phone\":\"13000000000\"}}";

			// 先得到基类Type
			Type t = getClass().getGenericSuperclass();
			// 强转为ParameterizedType
			Type[] args = ((ParameterizedType) t).getActualTypeArguments();

			// With args[0] = Pkg<TestData>, code becomes 0 and data a TestData with age 900,
			// rather than a generic map.
			onSuccess(new Gson().<Bean> fromJson(json, args[0]));
		}

		public abstract void onSuccess(Bean bean);
	}

	public static void main(String[] args) {
		new responseHandler<Pkg<TestData>>() {
			@Override
			public void onSuccess(Pkg<TestData> bean) {

				System.out.println("msg:" + bean.msg);
				System.out.println("code:" + bean.code);
				System.out.println("---------------");
				System.out.println("data:{");
				System.out.println("age:" + bean.data.age);
				System.out.println("phone:" + bean.data.phone);
				System.out.println("}");

			}
		}.start();
	}
}
