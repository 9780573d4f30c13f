package com.cylavan.viewcomparemerge;

/**
 * Base of Res. The keys of this package are looked up by their literal names
 * (Res.getString("KEY")), so no key constant is declared here; each key must have a row in
 * Resources, or the lookup fails with MissingResourceException.
 */
class ResIDs
{
}
