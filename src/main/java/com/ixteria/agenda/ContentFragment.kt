/*
 * Abstract fragment combining MyFragment with WithOverflow, adding no members.
 */
package com.ixteria.agenda

abstract class ContentFragment: MyFragment(), WithOverflow
