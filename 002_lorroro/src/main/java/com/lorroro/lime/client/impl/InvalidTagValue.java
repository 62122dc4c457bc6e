/*
 * LorroroException subtype with no state, thrown by processException for the fault code
 * "Server.ITV".
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.exception.LorroroException;

public class InvalidTagValue extends LorroroException
{
    
    private static final long serialVersionUID = 7935587300550810856L;

}
