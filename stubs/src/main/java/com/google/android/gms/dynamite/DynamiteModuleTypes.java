/*
 * Stand-in: the types that DynamiteModule's fields name, from a library that no reachable registry
 * serves. Nothing in the app calls DynamiteModule; these hold no members and only let it compile.
 */
package com.google.android.gms.dynamite;

interface h {
}

class b_2 implements h {
}

interface a_2 {
}

class c implements a_2 {
}

class d implements a_2 {
}

class e implements a_2 {
}

class f implements a_2 {
}

class g implements a_2 {
}
