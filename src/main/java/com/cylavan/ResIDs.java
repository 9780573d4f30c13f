package com.cylavan;

/**
 * Base of Res and NameUtils. The keys of the Resources bundle are written as string literals at
 * each lookup, so this class declares no key constants. It is package-private, like the ResIDs
 * classes of the other packages.
 */
class ResIDs
{
}
