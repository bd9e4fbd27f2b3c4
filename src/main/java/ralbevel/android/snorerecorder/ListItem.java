/*
 * Plain row data for the recording list: a file name and a comment.
 */
package ralbevel.android.snorerecorder;

public class ListItem {
	
	public String name; 
	public String comment;

}
