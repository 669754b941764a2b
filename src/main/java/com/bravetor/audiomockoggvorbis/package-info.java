@NullMarked
package com.bravetor.audiomockoggvorbis;

import org.jspecify.annotations.NullMarked;
