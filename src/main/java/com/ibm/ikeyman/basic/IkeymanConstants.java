package com.ibm.ikeyman.basic;

/**
 * Constants shared by the key database classes. KeyDatabase implements it;
 * none is defined yet.
 */
public interface IkeymanConstants {
}
