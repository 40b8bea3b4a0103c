/* Stand-in for the NDK GNU STL runtime that DetRecLib loads first: an empty shared library. */
