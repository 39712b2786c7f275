-2	Truco
3	Trucos activos: # supera la fase elegida. El progreso no se guarda.
6	¡Nuevo récord!
7	Puntos
8	¡Fase superada!
9	Mejor combo
10	Tiempo
11	Monedas
12	Mapa
13	Elige una fase y pulsa 5 para jugarla.
14	Supera una fase para abrir la siguiente.
15	Sin jugar
16	Mundo extra
17	¡Mundo superado!
18	Se ha abierto una fase nueva.
19	Las estrellas muestran lo bien que jugaste.
20	Elige un mundo.
21	Bomba de color
22	Láser
23	Burbuja pintura
24	Bola de fuego
25	Estallido de color
26	Triple rayo
27	Burbuja pegajosa
28	Tiro explosivo
29	Burbuja de hielo
30	Tu próximo tiro hace estallar todas las burbujas del color al que da.
31	Dispara, y durante unos segundos un láser elimina una y otra vez la primera burbuja en tu mira.
32	Tu próximo tiro pinta de su color las burbujas de alrededor de donde da.
33	Tu próximo tiro es una gran bola de fuego que quema todas las burbujas a su paso durante dos segundos.
34	En vez de una burbuja, tu próximo tiro abre en abanico por tu mira tres rayos que eliminan las burbujas que alcanzan.
35	Tu próxima burbuja toma un color del tablero y se pega donde da, sin hacer estallar nada.
36	Tu próximo tiro hace explotar la burbuja a la que da, sea del color que sea, con las burbujas de ese color unidas a ella.
37	Tu próximo tiro congela un rato las burbujas de alrededor de donde da. Un tiro a una burbuja helada las rompe todas.
38	Tu próximo tiro atraviesa las burbujas, estalla en tres y pinta las burbujas de alrededor de cada parte de un color del tablero.
39	¡Nuevo poder!
40	¡Premio especial!
41	Has ganado un premio raro.
42	Te espera en las próximas fases.
43	¡Nuevo mundo!
44	Se ha abierto un mundo nuevo.
45	Has superado todos los mundos. Juega cualquier fase otra vez para mejorar tu récord.
46	¡Muy bien!
47	Fin de la partida
48	Fin del tutorial
49	Elige un mundo y una fase y pulsa 5 para jugar.
50	¡Bienvenido!
57	Apunta con 4 y 6 y dispara con 5. Una burbuja alcanzada por su color estalla, con las de ese color que toca.
58	Fase
59	Cerrada
60	Récord
61	Elige una fase
62	Cómo jugar
63	Dispara burbujas al tablero. Una burbuja alcanzada por un disparo de su color estalla, y también las de ese color que la tocan. Limpia el tablero para superar la fase.
64	Controles
65	4 y 6 o las flechas: apuntar\n5 o fuego: disparar\n#: cambiar burbujas\nO toca donde quieras disparar.
66	Poderes
67	Al superar fases ganas poderes. Salen como burbujas especiales: dispáralas como las demás.
68	Fases
69	Cada fase superada abre la siguiente. Supera todas las fases de un mundo para abrir el siguiente.
70	Monedas
71	Las burbujas moneda suman monedas al estallar. Algunas fases cuentan monedas en vez de puntos.
72	Combos
73	Haz estallar muchas burbujas de un tiro para un combo. Cuanto mayor el combo, más puntos.
74	Fases extra
75	Las fases extra tienen sus propios objetivos. Acierta a los blancos antes de que acabe el tiempo.
76	Línea de peligro
77	Si las burbujas se quedan en la línea de abajo, pierdes la fase.
78	Pulsa 5 para disparar.
79	¡Peligro! Las burbujas están en la línea.
80	Haz el mayor combo que puedas antes de quedarte sin tiros.
81	Reúne todas las monedas que puedas antes de quedarte sin tiros.
82	Sigue los consejos para aprender a jugar.
83	Pulsa # para cambiar tus burbujas.
107	Jugar
127	Empezar
128	Más juegos
130	Tienes %0 mensajes nuevos.
1000	Elegir
1001	Aceptar
1005	Atrás
1009	Pausa
1013	Salir
1023	Reiniciar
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
434	Juego de la semana
200	Menú principal
201	Jugar
202	Continuar
203	Tutorial
204	Opciones
205	Ayuda
206	Salir
207	Volumen
208	Idioma
209	Sonido
210	Activado
211	Desactivado
212	Menú del juego
213	Reiniciar
214	Volver al mapa
450	Pulsa una tecla o toca la pantalla para jugar.
