package com.ixteria.agenda
