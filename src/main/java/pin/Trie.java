/*
 * Stores decimal numbers reversed in a digit trie so that a stored number can be found from a
 * typed suffix. insert and del walk from the last digit to the first through the recursive dfs1
 * and dfs2, sharing the num and f fields with them. Along the way they keep each node's child
 * count of stored numbers at or below it, and its nxt shortcut, which is set only when that count
 * is 1. find reads those counts to complete an unambiguous suffix, or tries prefixing leading
 * characters of a second number.
 */
package pin;

import java.util.Scanner;

public class Trie{
    /**
     * num is the number being inserted or deleted by the recursion, and from is the number whose
     * leading characters check reads.
     */
    String num, from;
    /**
     * dfs1 sets this to 1 when the number is new, so each node on the path adds 1 to its count; a
     * duplicate leaves every count unchanged.
     */
    int f=0;
    TrieNode root;
	public Trie(){
		root = new TrieNode(0);
			clear();
	}
	/**
	 * i runs from the last digit down to index 0, where the final node becomes a leaf; counts and
	 * nxt are then updated on the way back up.
	 */
	public void dfs1(int i, TrieNode cur){
		if(i==0){
			int idx = num.charAt(i)-'0';
			if(cur.next[idx]==null){
				cur.next[idx] = new TrieNode(idx);
				f=1;
			}
			if(cur.next[idx].isLeaf==false){
				f=1;
				cur.next[idx].isLeaf = true;
				cur.next[idx].child++;
			}
			cur.child += f;
			if(cur.child==1)	cur.nxt = cur.next[idx];
			else cur.nxt = null;
			return;
		}
		int idx = num.charAt(i)-'0';
		if(cur.next[idx]==null)	cur.next[idx] = new TrieNode(idx);
		dfs1(i-1,cur.next[idx]);
		
		cur.child += f;
		if(cur.child==1)	cur.nxt = cur.next[idx];
		else cur.nxt = null;
	}
	public void insert(String numb){
		
		num=numb;
		f=0;
		for(int i=0;i<numb.length();i++){
			char c = numb.charAt(i);
			// Any non-digit character makes insert store nothing.
			if(c<'0' || c>'9')	return;
		}
		dfs1( num.length()-1, root );
	}
	/**
	 * Walks num from its last digit. On a full match it returns num if that is a stored number.
	 * Otherwise it tries prefixing the first 4, 3, 2, then 1 characters of from; for example, from
	 * "4567" and num "123" returns "4567123" if that is stored.
	 */
	public String find(String num,String from){
		int len = num.length();
		int i=0,idx=0;
		TrieNode cur = root;
		StringBuilder ret = new StringBuilder();
		for(i=len-1;i>=0;i--){
			idx=num.charAt(i)-'0';
			if(idx<0 || idx>9)	return null;
			if(cur.next[idx]==null){
				break;
			}
			ret.append(idx);
			cur = cur.next[idx];
		}
		if(i<0){
			if(cur.isLeaf)	return num;
			this.from=from;
			for(int j=3;j>=0;j--){
				TrieNode tmp = cur;
			if(check(j,cur)){
				for(;j!=-1;j--) ret.append(from.charAt(j));
				return ret.reverse().toString();
			}
			cur = tmp;
			}
		}
		else if(i>=0){
			// A partial match is accepted only when the unmatched front is exactly "00" or "011"
			// and the matched part is a whole stored number, which is returned without that front,
			// so "00123" gives "123".
			if(i==1 && cur.isLeaf && num.charAt(1)=='0' && num.charAt(0)=='0')	return ret.reverse().toString();
			else if(i==2 && cur.isLeaf && num.charAt(0)=='0' && num.charAt(1)=='1' && num.charAt(2)=='1')	return ret.reverse().toString();
			return null;
		}		
		// With exactly one number below, the nxt chain spells out its remaining leading digits;
		// with several, the suffix is ambiguous and null is returned.
		if(cur.child<=1) {
			// follow the single-child chain to complete the number
			for(cur=cur.nxt;cur!=null;cur = cur.nxt)	{
				ret.append(cur.val);
			}
			return ret.reverse().toString();
		}
		else return null;
	}
	/**
	 * Follows from's characters j down to 0 below cur and succeeds only if it ends on a leaf.
	 */
	public boolean check(int j, TrieNode cur){
		for(;j>=0;j--){
			int idx=from.charAt(j)-'0';
			if(idx<0 || idx>9) return false;
			if(cur.next[idx]==null) return false;
			cur = cur.next[idx];
		}
		return cur.isLeaf;
	}
	/**
	 * Mirrors dfs1: it decrements counts along the path, drops children whose count reaches 0, and
	 * recomputes nxt by scanning for the remaining child.
	 */
	public void dfs2(int i, TrieNode cur){
		if(i<0){
			if(cur.child>0){
				cur.child--;
				cur.isLeaf = false;
				cur.nxt = null;
				if(cur.child==1)	for(int k=0;k<10;k++) if(cur.next[k]!=null) cur.nxt = cur.next[k];
			}
			return;
		}
		int idx = num.charAt(i)-'0';
		if(idx<0 || idx>9)	return;
		
		dfs2(i-1, cur.next[idx]);
		cur.child--;
		
		if(cur.next[idx].child<=0) cur.next[idx]=null;
		
		cur.nxt = null;
		if(cur.child==1)	for(int k=0;k<10;k++) if(cur.next[k]!=null) cur.nxt = cur.next[k];
	}


	/**
	 * Deletes only a number that is stored as a whole; a missing or non-digit number is ignored.
	 */
	public void del(String num){
		int len = num.length();
		int i=0,idx=0;
		TrieNode cur = root;
		for(i=len-1;i>=0;i--){
			idx=num.charAt(i)-'0';
			if(idx<0 || idx>9)	return;
			if(cur.next[idx]==null)	return;
			cur = cur.next[idx];
		}
		if(i<0 && cur.isLeaf){
			this.num = num;
			dfs2(len-1,root);
		}
	}


	public void clear(){
		for(int i=0;i<10;i++)
			root.next[i] = null;
	}
	/**
	 * Console driver: it reads a count and that many numbers, then loops on "del" or "ins"
	 * followed by a number, treating any other line as a find query.
	 */
	public static void main(String[] args) {
		Trie tr = new Trie();
		Scanner scn1 = new Scanner(System.in);
		int T = scn1.nextInt();
		scn1.nextLine();
		while(T-->0){
			String str = scn1.nextLine();
			tr.insert(str);
		}
		while(true){
			String Str = scn1.nextLine();
			if(Str.equals("del")){
				Str = scn1.nextLine();
				tr.del(Str);
			}
			else if(Str.equals("ins")){
				Str = scn1.nextLine();
				tr.insert(Str);
			}
			else{
				System.out.println(tr.find(Str,"8802999999"));
			}
		}
	}
}
