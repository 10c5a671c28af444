/*
 * Empty serializable class whose fixed serialVersionUID keeps serialized forms compatible.
 */
package com.telvevel.accountbook.util;

import java.io.Serializable;

public class MyList implements Serializable{

    private static final long serialVersionUID = -7847087850902052966L;

}
