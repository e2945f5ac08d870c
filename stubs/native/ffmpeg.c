/*
 * Stand-in for the maker's native ffmpeg library (libffmpeg.so), which can't be had here.
 * com.mivoro.FFmpeg loads it before libffmpeg_interface.so; the work itself is handed to
 * Debian's ffmpeg and ffprobe programs by ffmpeg_interface.c, so this library only has to exist
 * and load. It holds nothing but the names of the programs used.
 */

const char *const ffmpeg_stand_in_tools[] = { "ffmpeg", "ffprobe" };
