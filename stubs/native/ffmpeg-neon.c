/*
 * Stand-in for libffmpeg-neon.so, one of the media engine's libraries. ChannelSession.loadLibraries and
 * MediaInterface load it before libZalsaZaLive, which holds every native the Java side calls, so
 * it is empty.
 */
