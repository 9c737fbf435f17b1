/*
 * Digit trie node holding ten children, a stored-number count and a single-child shortcut.
 */
package pin;

class TrieNode{
	int val;
	int child = 0;
	TrieNode[] next;
	TrieNode nxt;
	boolean isLeaf = false;
	public TrieNode(int v){
		val = v;
		child = 0;
		isLeaf = false;
		next = new TrieNode[10];
	}
}
