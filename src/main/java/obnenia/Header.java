/*
 * A flag plus an int index and length, starting at false, 0 and 0.
 */
package obnenia;

public class Header 
{
	 public boolean m_Header = false;
	 public int m_StartIndex = 0;
	 public int m_Length = 0;
}
