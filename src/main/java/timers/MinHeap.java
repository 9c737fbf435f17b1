/*
 * Binary min-heap of dialogs ordered by m_ForcedEndTime and stored 1-based in a Vector. Slot 0
 * holds null, so the parent of slot i is i/2 and its children are 2i and 2i+1. m_map records each
 * dialog's current slot, so fixHeap(Dialog) can restore order after an end time changes without
 * searching. Every move in the Vector also rewrites m_map. The map is static and is replaced by
 * each new heap.
 */
package timers;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import state.Dialog;

public class MinHeap 
{
	public static MinHeap minHeap=null;
	private Vector<Dialog> elements;
	public static Hashtable<Dialog, Integer> m_map;
	static Logger logger=Logger.getLogger(MinHeap.class);
	public MinHeap() 
	{
		elements=new Vector<Dialog>();
		elements.add(null);
		m_map=new Hashtable<Dialog, Integer>();
	}
	
	/**
	 * Sifts a hole up instead of swapping. For example, adding 5 to [_,10,20,30] opens slot 4,
	 * moves 20 down from slot 2 and then 10 down from slot 1, and places 5 at the root.
	 */
	public void add(Dialog p_Dialog)				
	{
		int index;

		elements.add(null);
		index=elements.size()-1;
		while((index>1)&&(getParent(index).m_ForcedEndTime>p_Dialog.m_ForcedEndTime))
		{
			elements.set(index, getParent(index));
			m_map.put(getParent(index), new Integer(index));
			index=getParentIndex(index);

		}
		elements.set(index, p_Dialog);
		m_map.put(p_Dialog, new Integer(index));
	}
	public Dialog peek()
	{
		if (elements.size() <= 1)
		{
			return null;
		}
		else
		{
			return (Dialog)elements.get(1);
		}

	}
	public synchronized Dialog remove()
	{
		if (elements.size() > 1)
		{
			
			// The minimum is unmapped first. The last element then fills the root and sinks,
			// unless the removed entry was the only one.
			m_map.remove(elements.get(1));
			Dialog minimum = (Dialog) elements.get(1);
			int lastIndex = elements.size() - 1;
			Dialog last = elements.remove(lastIndex);
			if (lastIndex > 1)
			{
				elements.set(1, last);
				m_map.put(last, new Integer(1));
				fixHeap();
			}

			return minimum;
		}
		else
		{
			logger.debug("Heap is Empty cannot remove");
			return null;
		}

	}
	/**
	 * Runs down then up from the slot, so the entry settles whether its key rose or fell.
	 */
	public void fixHeap(int pos)
	{
		fixHeapDown(pos);
		fixHeapUp(pos);
	}
	public void fixHeap(Dialog p_Transaction)
	{
		int pos= getObjectPositionInMap(p_Transaction);
		if(pos!=-1)
		{
			fixHeapDown(pos);
			fixHeapUp(pos);
		}
			
	}
	private void fixHeap()
	{
		fixHeapDown(1);
	}
	/**
	 * Swaps the entry with its parent while it is smaller, and keeps comparing at every level up
	 * to slot 1.
	 */
	private void fixHeapUp(int pos)
	{
		int topIndex = 1;
		int curIndex = pos;
		Dialog curTransaction = null ,root=null;
		boolean more = true;
		while (more)
		{
			curTransaction = (Dialog) elements.get(curIndex);
			int rootIndex = curIndex >> 1;
			if (rootIndex >= topIndex)
			{
				root  = (Dialog) elements.get(rootIndex);
				if (curTransaction.m_ForcedEndTime < root.m_ForcedEndTime)
				{
					elements.set(curIndex, root);
					m_map.put(root, new Integer(curIndex));
					
					curIndex = rootIndex;
					elements.set(curIndex, curTransaction);
					m_map.put(curTransaction, new Integer(curIndex));

				}
				curIndex = rootIndex;
			}
			else
			{
				more = false;
			}

		}
	}
	/**
	 * Moves the smaller child up into the hole until neither child is smaller, then writes the
	 * saved entry into its final slot.
	 */
	private void fixHeapDown(int pos)
	{
	
		Dialog rootTrasaction = (Dialog) elements.get(pos);
		int lastIndex = elements.size() - 1;
		boolean more = true;
		int index = pos;
		while (more)
		{
			int childIndex = 2 * index;
			if (childIndex <= lastIndex)
			{
				Dialog childTransaction = getLeftChild(index);
				if ((2 * index + 1) <= lastIndex)
				{
					if (getRightChild(index).m_ForcedEndTime < childTransaction.m_ForcedEndTime)
					{
						childIndex = 2 * index + 1;
						childTransaction = getRightChild(index);
					}
				}

				if (childTransaction.m_ForcedEndTime < rootTrasaction.m_ForcedEndTime)
				{
					
					elements.set(index, childTransaction);
					m_map.put(childTransaction, new Integer(index));
					index = childIndex;
				}
				else
				{
					more = false;
				}
			}
			else
			{
				more = false;
			}
		}
		elements.set(index, rootTrasaction);
		m_map.put(rootTrasaction, new Integer(index));
	}
	
	public int size()
	{
		return elements.size() - 1;
	}
	private int getParentIndex(int index)
	{
		return index/2;
	}
	private Dialog getLeftChild(int index)
	{
		return (Dialog)elements.get(2*index);
	}
	private Dialog getRightChild(int index)
	{
		return (Dialog)elements.get(2*index+1);
	}
	private Dialog getParent(int index)
	{
		return (Dialog)elements.get(index/2);
	}
	/**
	 * Returns -1 for a dialog that is not in the heap, and fixHeap(Dialog) then does nothing.
	 */
	private int getObjectPositionInMap(Dialog p_Transaction)
	{
		if(m_map.get(p_Transaction)!=null)
		{
			
			return ((Integer)m_map.get(p_Transaction)).intValue();
		}
		return -1;
	}
	
	
}
