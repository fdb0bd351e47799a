/*
 * Keeps variable bindings in the order they were added, sharing the Varbind objects rather than
 * copying them. The inner Iterator wraps a LinkedList iterator made when it is created, so adding
 * to or clearing the list during a walk makes the next call to next throw
 * ConcurrentModificationException.
 */
package com.velvedex.smconfig.itm.core.snmp;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * VarbindList.
 *
 * A list of one or more variable bindings (object id / value pairs).
 *
 *
 */
public class VarbindList implements Serializable
   {
    static final private long serialVersionUID = 1;
  private	LinkedList<Varbind>	_list = new LinkedList<Varbind>();

  public	void	add( Varbind varb_ )
     { _list.add( varb_ ); }

  public	void	clear()
     { _list.clear(); }

  /**
   * A null list is ignored; otherwise the other list's bindings are appended after this list's
   * own.
   */
  public	void	addAll( VarbindList list_ )
     { if ( list_ != null ) _list.addAll( list_._list ); }

  public class Iterator
     {
     java.util.Iterator<Varbind>	_it = _list.iterator();

     public boolean hasNext()
	{ return _it.hasNext(); }

     public Varbind next()
        { return _it.next(); }
     }

  public Iterator	iterator()
     { return new Iterator(); }

  public int	size()
     {
     int  ret = 0;

     if ( _list != null )
        ret = _list.size();

     return ret;
     }

  public Varbind[]	toArray()
     {
     if ( _list != null )
        {
        Varbind[]  varb = new Varbind[ _list.size() ];

        // An empty list skips the copy and returns a zero-length array.
        if ( _list.size() > 0 ) _list.toArray( varb );

        return varb;
        }
     else
        return null;
     }
   }
