package net.os10000.bldsys.mod_diff;

/* The symbol table entry of one distinct line. */
class node {

    String line;
    int oldcount = 0;
    int newcount = 0;
    int oldline = 0;

    node(String line) {
        this.line = line;
    }
}
