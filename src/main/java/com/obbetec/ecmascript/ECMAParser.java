package com.obbetec.ecmascript;

import java.util.Stack;

import java_cup.runtime.DefaultSymbolFactory;
import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

public class ECMAParser extends lr_parser
{

    public ECMAParser()
    {
    }

    public ECMAParser(Scanner s)
    {
        super(s);
    }

    public ECMAParser(Scanner s, SymbolFactory sf)
    {
        super(s, sf);
    }

    public short[][] production_table()
    {
        return _production_table;
    }

    public short[][] action_table()
    {
        return _action_table;
    }

    public short[][] reduce_table()
    {
        return _reduce_table;
    }

    public ECMAParser(ECMALexxer ecmalexxer, ECMAEngine ecmaengine, ECMAGlobalIdentifierStore ecmaglobalidentifierstore)
    {
    	m_ecmalexxer = ecmalexxer;
		m_ecmaEngine = ecmaengine;
		symbolFactory = new DefaultSymbolFactory();
		m_globalStore = ecmaglobalidentifierstore;
        init_actions();
    }

    public void setEcmalexxer(ECMALexxer ecmalexxer)
    {
    	m_ecmalexxer = ecmalexxer;
    }

    public void syntax_error(Symbol s)
    {
        System.out.println((new StringBuilder()).append("Syntax error (id =").append(s.sym).append("value = ").append(s.value).append(")").append(s).toString());
    }

    public void report_error(String s, Symbol symbol)
    {
        System.out.println((new StringBuilder()).append("message = ").append(s).append("info = ").append(symbol).toString());
    }

    public Symbol do_action(int actionNumber, lr_parser parser, Stack stack, int top) throws Exception
    {
        return action_obj.CUP$ECMAParser$do_action(actionNumber, parser, stack, top);
    }

    public int start_state()
    {
        return 0;
    }

    public int start_production()
    {
        return 0;
    }

    public int EOF_sym()
    {
        return 0;
    }

    public int error_sym()
    {
        return 1;
    }

    protected CUP$ECMAParser$actions action_obj;

    protected ECMALexxer m_ecmalexxer;

    protected ECMAEngine m_ecmaEngine;

    protected ECMAGlobalIdentifierStore m_globalStore;

    protected void init_actions()
    {
        action_obj = new CUP$ECMAParser$actions(this);
    }

    public Symbol scan() throws Exception
    {
    	Symbol s = m_ecmalexxer.nextToken();
    	if(s == null)
    	{
    		//for EOF
    		s = new Symbol(EOF_sym());
    	}
    	return s;
    }

    protected static final short _reduce_table[][] = unpackFromStrings(new String[] {
    ""
    });
}
