/*
 * Pairs a fragment index with the name used as its tag.
 */
package com.talrator.tujun2.modle;

public class FrgItem {
	public int index;
	public String name;
	
	public FrgItem(int index,String name){
		this.index=index;
		this.name=name;
	}
}
