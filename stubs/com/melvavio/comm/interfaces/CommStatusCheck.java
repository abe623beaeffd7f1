// Stand-in for the comm module's CommStatusCheck, which is not published: the comm module calls
// beforeCommStart() on every such bean before it starts communication.
package com.melvavio.comm.interfaces;

public interface CommStatusCheck {
    void beforeCommStart();
}
