400	No se ha podido abrir el enlace. Inténtalo más tarde.
401	Este juego aún no está disponible para tu teléfono.
402	Aceptar
410	Une fichas contra el reloj.
411	Corre por veinte circuitos.
412	Construye una ciudad bloque a bloque.
413	Muy pronto.
420	Consíguelo
430	http://example.com/game1
431	http://example.com/game2
432	http://example.com/game3
433	nolink
